// Stand-in of the platform's URL service: the address of the web application, from the system
// property domain.contextUrl.
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
