/*
 * Declares an empty public final class in the counter package, with no fields or methods.
 */
package ke.co.suds.counter;

public final class BundleStore$$ExternalSyntheticBackport0 {
}
