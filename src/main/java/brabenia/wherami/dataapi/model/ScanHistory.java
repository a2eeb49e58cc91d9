/*
 * Stores a link and its name, with each field tied to a JSON key by annotation. The empty
 * constructor allows an instance to be created before its fields are filled.
 */
package brabenia.wherami.dataapi.model;

import brabenia.wherami.dataapi.json.Json;
import brabenia.wherami.dataapi.json.JsonParsable;

@JsonParsable
public class ScanHistory {
	@Json(key = "link")
	public String link;
	@Json(key = "name")
	public String name;
	public ScanHistory(){}
	public ScanHistory(String link, String name) {
		super();
		this.link = link;
		this.name = name;
	}	
}
