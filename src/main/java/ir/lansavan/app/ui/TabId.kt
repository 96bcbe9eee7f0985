/*
 * Names the five tabs; ordinal values follow declaration order, with Settings first.
 */
package ir.lansavan.app.ui

enum class TabId { Settings, Chat, Home, Deals, Intel }
