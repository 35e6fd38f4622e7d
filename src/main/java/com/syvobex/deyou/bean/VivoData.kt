/*
 * Holds a user id with its userIdType, plus a cvType and a Long cvTime; as a data class, two
 * instances are equal when all four fields match.
 */
package com.syvobex.deyou.bean

data class VivoData(val userIdType: String, val userId: String, val cvType: String, val cvTime: Long)
