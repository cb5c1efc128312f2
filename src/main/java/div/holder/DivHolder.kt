/*
 * Holds one j_2 instance privately, given at construction, and exposes no members.
 */
package div.holder

import a3.j_2

class DivHolder(private val div2View: j_2)
