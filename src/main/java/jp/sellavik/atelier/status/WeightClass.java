/*
 * Two weight classes used for block classification and derived stats.
 */
package jp.sellavik.atelier.status;

/** 重量類。 */
public enum WeightClass {
    LIGHT,
    HEAVY;

}
