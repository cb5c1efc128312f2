// Stand-in for an opaque view type of an outside library that div.holder.DivHolder holds; none of it is called.
package a3

class j_2
