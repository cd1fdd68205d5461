/*
 * A node of a category tree with id, depth level, parent link and parent id, a name path and child
 * nodes. It also serves as a Comparator that orders nodes by name.
 */
package obvavel.data_types.etsy;

import java.util.Comparator;
import java.util.Vector;

public class EtsyTaxonomy implements Comparator<EtsyTaxonomy> {

	public long id;
	public int level;
	public long parent_id;
	public EtsyTaxonomy parent;
	public String name;
	public Vector<String> path;
	public Vector<EtsyTaxonomy> children;
	
	public EtsyTaxonomy() {
		id = -1;
		level = -1;
		parent_id = -1;
		parent = null;
		name = "";
		path = new Vector<String>();
		children = new Vector<EtsyTaxonomy>();
	}
	
	/**
	 * Leaves parent unassigned, so it stays null as in the no-arg constructor.
	 */
	public EtsyTaxonomy(String s) {
		id = -1;
		level = -1;
		parent_id = -1;
		name = s;
		path = new Vector<String>();
		children = new Vector<EtsyTaxonomy>();		
	}
	
	public String toString() {
		return name;
	}

	public String toStringFull() {
		return id + " " + level + " " + name + " " + parent_id + " " + children.size() + " " + path;
	}
	
	/**
	 * A matching id or a matching name is enough. Two nodes both left at id -1 are therefore equal
	 * whatever their names.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyTaxonomy) {			
			EtsyTaxonomy ec = (EtsyTaxonomy) o;
			if (ec.id == this.id || ec.name.equals(this.name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * String.compareTo orders case-sensitively, so "Zebra" sorts before "apple".
	 */
	@Override
	public int compare(EtsyTaxonomy t, EtsyTaxonomy t1) {
		return t.name.compareTo(t1.name);
	}
}
