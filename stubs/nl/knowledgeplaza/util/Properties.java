// Stand-in for the knowledgeplaza util library (not the maker's code): settings read as strings.
package nl.knowledgeplaza.util;

public class Properties extends java.util.Properties {
    public String get(String pKey) {
        return getProperty(pKey);
    }
}
