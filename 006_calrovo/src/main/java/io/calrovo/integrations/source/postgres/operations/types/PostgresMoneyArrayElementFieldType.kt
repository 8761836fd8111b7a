/*
 * Declares money array elements as Double-valued NUMBER fields read by PgMoneyDoubleAccessor and
 * encoded by plain DoubleCodec, unlike String-valued PostgresMoneyFieldType.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.DoubleCodec
import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresMoneyArrayElementFieldType :
    SymmetricJdbcFieldType<Double>(
        LeafCalrovoSchemaType.NUMBER,
        PgMoneyDoubleAccessor,
        DoubleCodec,
    )
