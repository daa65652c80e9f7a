/*
 * Declares four status constants: PASS, MISSING, REJECT and ERROR.
 */
package com.talderia.core.h5

enum class MetaCheckStatus {
    PASS,
    MISSING,
    REJECT,
    ERROR
}
