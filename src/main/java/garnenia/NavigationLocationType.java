/*
 * The three kinds of navigation endpoint: a facility, a free location and the user's own position.
 */
package garnenia;

public enum NavigationLocationType {
    FACILITY,LOCATION,MY_POS
}
