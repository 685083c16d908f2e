/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.fenmeria.live;

public final class AccountEvent$$ExternalSyntheticBackportWithForwarding0 {
}
