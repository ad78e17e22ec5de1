/*
 * An empty public class that declares no fields, methods or constructors.
 */
package galsatia.pgs.com.galsatia.features.inspirations.detail;

public class InspirationsHolder {
}
