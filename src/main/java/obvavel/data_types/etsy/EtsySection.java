/*
 * Names a shop section by id and name. Two sections are equal when their ids match, whatever their
 * names, and toString shows the name.
 */
package obvavel.data_types.etsy;

public class EtsySection {
	
	public long id;
	public String name;
	
	public EtsySection() {
		id = -1;
		name = "";
	}
	
	public EtsySection(long id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public EtsySection(long id) {
		this.id = id;
		name = "";
	}
	
	public String toString() {
		return name;
	}
	
	public boolean equals(Object o) {
		if (o instanceof EtsySection) {			
			EtsySection ec = (EtsySection) o;
			if (ec.id == this.id) {
				return true;
			}
		}
		return false;
	}
}
