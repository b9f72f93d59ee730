/*
 * Mutable holder for a model, working directory and optional previous Quad.
 */
package zovo.aiusage.core

class CodexState {
    var model: String = ""
    var cwd: String = ""
    var prev: Quad? = null
}
