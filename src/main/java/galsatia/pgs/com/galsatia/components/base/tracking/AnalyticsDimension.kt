/*
 * Gives each custom analytics dimension a fixed integer index, held in code.
 */
package galsatia.pgs.com.galsatia.components.base.tracking

enum class AnalyticsDimension(val code: Int) {
    OPERATOR_CODE(1),
    PHASE(2)
}
