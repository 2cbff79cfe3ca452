package com.quadarix.core;

/**
 * The solution's Cisco DNA positioning settings ("ciscodna" in its position provider configs).
 */
public class MPCiscoDNAConfig {
}
