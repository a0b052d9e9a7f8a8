/*
 * Declares a class with no members.
 */
package net.caldanex.sorekillrtp.libs.pool2.impl;

public class EvictionConfig {
}
