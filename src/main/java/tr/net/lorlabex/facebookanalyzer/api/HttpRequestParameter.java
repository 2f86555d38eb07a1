/*
 * Holds one name and value pair, both fixed at construction and exposed only through getters.
 */
package tr.net.lorlabex.facebookanalyzer.api;

/**
 * One name and value, such as an HTTP header.
 */
public class HttpRequestParameter {
    private final String name;
    private final String value;

    public HttpRequestParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
