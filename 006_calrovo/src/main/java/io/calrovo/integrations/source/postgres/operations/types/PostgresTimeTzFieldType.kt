/*
 * Declares the Postgres time-with-zone column type as a String-valued field reporting
 * TIME_WITH_TIMEZONE, using PgTimeTzAccessor and PgTimeTzCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresTimeTzFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.TIME_WITH_TIMEZONE,
        PgTimeTzAccessor,
        PgTimeTzCodec,
    )
