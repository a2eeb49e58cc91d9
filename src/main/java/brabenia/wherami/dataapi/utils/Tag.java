/*
 * Named tags whose getTag returns "brabenia_" followed by the tag; the two-argument constructor
 * joins a parent's tag with a suffix.
 */
package brabenia.wherami.dataapi.utils;

public enum Tag {
	INSTANT_SEARCH("instant_search"),
	BITMAP_VIEWER("bitmap-viewer"),
	/**
	 * A chained tag whose fullTag becomes "brabenia_bitmap-viewer_test".
	 */
	BITMAP_VIEWER_TEST(BITMAP_VIEWER, "test")
	;
	private String tag;
	private String fullTag;
	
	private static final String PREFIX = "brabenia";
	
	Tag(String tag){
		this.tag = tag;
		this.fullTag = PREFIX + "_" + tag;
	}
	
	/**
	 * The parent must be declared earlier in the list, so that it exists when this runs.
	 */
	Tag(Tag fromTag, String addedTag){
		this.tag = fromTag.tag + "_" + addedTag;
		this.fullTag = PREFIX + "_" + this.tag;
	}

	public String getTag(){
		return fullTag;
	}
	
}
