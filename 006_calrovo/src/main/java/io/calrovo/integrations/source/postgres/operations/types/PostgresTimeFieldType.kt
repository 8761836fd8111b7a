/*
 * Declares the Postgres time column type as a String-valued field reporting TIME_WITHOUT_TIMEZONE,
 * using PgTimeAccessor and PgTimeCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresTimeFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.TIME_WITHOUT_TIMEZONE,
        PgTimeAccessor,
        PgTimeCodec,
    )
