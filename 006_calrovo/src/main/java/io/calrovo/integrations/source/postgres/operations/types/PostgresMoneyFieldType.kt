/*
 * Declares the Postgres money column type as a String-valued JDBC field type reporting NUMBER,
 * using PgMoneyAccessor and PgMoneyCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresMoneyFieldType :
    SymmetricJdbcFieldType<String>(
        LeafCalrovoSchemaType.NUMBER,
        PgMoneyAccessor,
        PgMoneyCodec,
    )
