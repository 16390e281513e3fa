package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Ledge tags (Ledge's tag relation). Registered in LocalLedgeApplication.
 */
@ParseClassName("TagModel")
public class TagModel extends ParseObject {
}
