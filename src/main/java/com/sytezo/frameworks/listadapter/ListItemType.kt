/*
 * Row kinds whose ordinals serve as RecyclerView view-type integers.
 */
package com.sytezo.frameworks.listadapter

enum class ListItemType {
    Header, Item,Footer
}
