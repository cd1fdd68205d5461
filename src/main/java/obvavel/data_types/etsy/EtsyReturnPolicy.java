/*
 * Describes a return policy by two flags and a deadline in days, and turns them into a display
 * label. The label is filled only by setLabel, so toString yields an empty string until that runs
 * after the flags and deadline are set. Equality goes by return_policy_id alone.
 */
package obvavel.data_types.etsy;

public class EtsyReturnPolicy {

	public long return_policy_id;
	public boolean accepts_returns;
	public boolean accepts_exchanges;
	public int return_deadline;
	public String label;
	
	public EtsyReturnPolicy() {
		return_policy_id = -1;
		accepts_returns = false;
		accepts_exchanges = false;
		return_deadline = -1;
		label = "";
	}
	
	/**
	 * Picks one of four labels from the flags. For example, returns true, exchanges false and a
	 * deadline of 30 give "returns only, 30 days". When both flags are false the deadline is not
	 * used.
	 */
	public void setLabel() {
		if (accepts_returns && !accepts_exchanges) {
			label = "returns only, " + return_deadline + " days";
		}
		else if (!accepts_returns && accepts_exchanges) {
			label = "exchanges only, " + return_deadline + " days";
		}
		else if (accepts_returns && accepts_exchanges) {
			label = "returns and exchanges, " + return_deadline + " days";
		}
		else {
			label = "No returns or exchanges";
		}
	}
	
	public String toString() {
		return label;
	}
	
	public boolean equals(Object o) {
		if (o instanceof EtsyReturnPolicy) {
			EtsyReturnPolicy erp = (EtsyReturnPolicy) o;
			if (erp.return_policy_id == this.return_policy_id) {
				return true;
			}
		}
		return false;
	}
	
}
