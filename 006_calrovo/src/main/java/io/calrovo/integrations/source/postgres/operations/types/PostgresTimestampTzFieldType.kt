/*
 * Declares the Postgres timestamp-with-zone column type as a String-valued field reporting
 * TIMESTAMP_WITH_TIMEZONE, using PgTimestampTzAccessor and PgTimestampTzCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresTimestampTzFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.TIMESTAMP_WITH_TIMEZONE,
        PgTimestampTzAccessor,
        PgTimestampTzCodec,
    )
