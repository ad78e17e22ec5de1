/*
 * Holds a name, an index and a mutable viewType flag.
 */
package galsatia.pgs.com.galsatia.features.inspirations.namesbar

class NameBarItem(val name : String?, val index: Int, var viewType : Int)
{
    companion object
}
