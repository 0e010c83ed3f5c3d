/*
 * Names the four HTTP request methods, with no values or behavior attached.
 */
package eu.evlavan.homer.types;

public enum HttpMethod {

    GET,
    POST,
    PUT,
    DELETE

}
