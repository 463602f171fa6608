package db

/**
 * A raw SQL query for the downloads database, with its query code.
 */
class RawQuery(val sql: String, val code: Int)
