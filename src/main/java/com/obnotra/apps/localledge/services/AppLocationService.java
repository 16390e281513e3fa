package com.obnotra.apps.localledge.services;

/**
 * Only a field type in MainActivity1; nothing creates it.
 */
public class AppLocationService {
}
