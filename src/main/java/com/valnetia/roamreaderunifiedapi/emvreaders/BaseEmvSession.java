/*
 * Declares an empty package-private abstract base with no members.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

abstract class BaseEmvSession {
}
