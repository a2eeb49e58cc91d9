/*
 * Immutable pair of int width and height; toString gives e.g. "Size(3, 4)".
 */
package brabenia.wherami.dataapi.utils;

public class Size {
	public final int width;
	public final int height;
	
	public Size(int width, int height){
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String toString(){
		return String.format("Size(%1$d, %2$d)", width, height);
	}
}
