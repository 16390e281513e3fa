/*
 * Declares an empty type with no fields, methods or Parse class mapping.
 */
package com.obnotra.apps.localledge.objects;

public class LedgeInvitation {
}
