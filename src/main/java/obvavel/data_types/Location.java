/*
 * Holds a named place with a short code and a flag that separates countries from regions. Equality
 * and hashing use the name, the code and the flag together, while ordering uses the name alone.
 */
package obvavel.data_types;

import java.util.Objects;

public class Location implements Comparable {
    // example is "East"
    public String name = "";
    // example is "EA"
    public String code = "";
    // example is "2044"
    public String postal_code = "";
    public boolean is_country = false;

    public Location(String name,String code, boolean is_country) {
        this.name = name;
        this.code = code;
        this.is_country = is_country;
    }

    public String toString() {
        return name;
    }

    public boolean isCountry() {
        return is_country;
    }

    /**
     * A country and a region both named "East" with code "EA" are not equal because their flags
     * differ; postal_code plays no part.
     */
    public boolean equals(Object o) {
        if (o instanceof Location) {
            Location l = (Location) o;
            if (is_country != l.isCountry())
                return false;

            if (name.equals(l.name) && code.equals(l.code))
                return true;

            return false;
        }
        return false;
    }

    public int hashCode() {
        return Objects.hash(name, code, is_country);
    }

    /**
     * Comparing with anything other than a Location gives 0.
     */
    public int compareTo(Object o) {
        if (o instanceof Location) {
            Location l = (Location) o;
            return name.compareTo(l.name);
        }
        return 0;
    }
}
