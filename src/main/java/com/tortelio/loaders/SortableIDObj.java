/*
 * Holds a long id paired with an int index position.
 */
package com.tortelio.loaders;

class SortableIDObj {
    long id;
    int index;

    public SortableIDObj(int index, Long id) {
        this.id = id;
        this.index = index;
    }
}
