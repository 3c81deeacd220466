/*
 * Plain result holder; statusCode defaults to 200 and body to an empty string.
 */
package cn.elvetro.manga.logic;

public class HttpResponse {
    public int statusCode = 200;
    public boolean hasError = false;
    public String body = "";
    public String message = "";
}
