/*
 * Declares a Double-valued JDBC field type reporting NUMBER, paired with FiniteDoubleAccessor and
 * FiniteDoubleCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresDoubleFieldType :
    SymmetricJdbcFieldType<Double>(
        LeafCalrovoSchemaType.NUMBER,
        FiniteDoubleAccessor,
        FiniteDoubleCodec,
    )
