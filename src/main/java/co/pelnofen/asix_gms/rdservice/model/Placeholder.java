/*
 * An empty class with no fields, methods or behaviour.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class Placeholder {
}
