/*
 * Turns a row click into a no-argument function that passes the author's id on.
 */
package com.aldaza.dy.ui.screens

import com.aldaza.dy.data.DyAuthorDto

/** Author row click handler. */
internal class AuthorRowClick(
    private val onAuthorClick: (Int) -> Unit,
    private val author: DyAuthorDto,
) : () -> Unit {
    override fun invoke() { onAuthorClick(author.id) }
}
