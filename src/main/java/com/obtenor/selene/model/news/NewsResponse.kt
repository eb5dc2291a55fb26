/*
 * Holds a list of news items, each with optional uuid and url.
 */
package com.obtenor.selene.model.news

data class NewsResponse(val news: Array<NewsPiece>?) {
    data class NewsPiece(val uuid: String?, val url: String?)
}
