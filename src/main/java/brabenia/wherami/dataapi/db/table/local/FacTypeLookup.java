/*
 * Pairs a fac id with a type id in the app's own "fac_type_lookup" table. Both columns carry pk =
 * true and form a two-part key, so either id may appear in many rows as long as each pair differs.
 */
package brabenia.wherami.dataapi.db.table.local;

import brabenia.wherami.dataapi.db.util.Column;
import brabenia.wherami.dataapi.db.util.Column.DataType;
import brabenia.wherami.dataapi.db.util.Model;
import brabenia.wherami.dataapi.db.util.Table;

/**
 * Table created by the app itself rather than by the server.
 */
@Table(createBySelf = true, name = "fac_type_lookup")
public class FacTypeLookup extends Model {
	@Column(name = "fac_id",pk = true, type=DataType.INTEGER)
	private Integer facId;
	
	@Column(name = "type_id", pk = true,type=DataType.INTEGER)
	private Integer typeId;
	public Integer getFacId() {
		return facId;
	}
	public void setFacId(Integer facId) {
		this.facId = facId;
	}
	public Integer getTypeId() {
		return typeId;
	}
	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}
	
}
