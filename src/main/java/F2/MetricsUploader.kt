package F2

import G2.SqliteStore

/** Uploads the dropped-events metrics kept in store. */
class MetricsUploader(val store: SqliteStore)
