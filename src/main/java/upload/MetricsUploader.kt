package upload

import db.SqliteStore

/** Uploads the dropped-events metrics kept in store. */
class MetricsUploader(val store: SqliteStore)
