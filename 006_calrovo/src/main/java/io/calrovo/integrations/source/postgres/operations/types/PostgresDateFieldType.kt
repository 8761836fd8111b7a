/*
 * Declares the Postgres date column type as a String-valued JDBC field type reporting DATE, paired
 * with PgDateAccessor and PgDateCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresDateFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.DATE,
        PgDateAccessor,
        PgDateCodec,
    )
