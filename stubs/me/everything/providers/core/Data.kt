// Part of the small replacement for the calendar provider library (not served): the rows of a query.
package me.everything.providers.core

class Data<T>(val list: List<T>)
