/*
 * Declares the Postgres timestamp column type as a String-valued field reporting
 * TIMESTAMP_WITHOUT_TIMEZONE, using PgTimestampAccessor and PgTimestampCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresTimestampFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.TIMESTAMP_WITHOUT_TIMEZONE,
        PgTimestampAccessor,
        PgTimestampCodec,
    )
