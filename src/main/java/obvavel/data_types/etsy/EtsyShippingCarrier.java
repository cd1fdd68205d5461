/*
 * Holds a shipping carrier with its id, name and separate lists of domestic and international mail
 * classes. Equality is checked from this object's side: a matching nonzero id decides first,
 * otherwise a matching nonempty name.
 */
package obvavel.data_types.etsy;

import java.util.Vector;

public class EtsyShippingCarrier {
	
	public int id;
	public String name;
	public Vector<EtsyShippingCarrierMailClass> domestic_classes;
	public Vector<EtsyShippingCarrierMailClass> international_classes;
	
	public EtsyShippingCarrier() {
		id = 0;
		name = "";
		domestic_classes = new Vector<EtsyShippingCarrierMailClass>();
		international_classes = new Vector<EtsyShippingCarrierMailClass>();
	}
	
	public EtsyShippingCarrier(int id) {
		this.id = id;
		name = "";
		domestic_classes = new Vector<EtsyShippingCarrierMailClass>();
		international_classes = new Vector<EtsyShippingCarrierMailClass>();
	}
	
	public EtsyShippingCarrier(String name) {
		id = 0;
		this.name = name;
		domestic_classes = new Vector<EtsyShippingCarrierMailClass>();
		international_classes = new Vector<EtsyShippingCarrierMailClass>();
	}
		
	public String toString() {
		return name;
	}
	
	/**
	 * A zero id and an empty name count as unset. A carrier built from a name alone still matches
	 * by name, while two carriers from the no-arg constructor are never equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof EtsyShippingCarrier) {			
			EtsyShippingCarrier esc = (EtsyShippingCarrier) o;
			if (this.id != 0) {
				if (this.id == esc.id) {
					return true;
				}
			}
			if (!this.name.equals("")) {
				if (this.name.equals(esc.name)) {
					return true;
				}
			}
		}
		return false;
	}
}
