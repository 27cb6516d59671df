package com.velnodex.admanagement;

/**
 * Implemented by the entities parsed from VAST/VMAP or JSON analytic data that can tell whether
 * they hold what they need to be used.
 */
public interface XmlValidation
{
    boolean isValid();
}
