/*
 * Declares a Float-valued JDBC field type reporting NUMBER, paired with FiniteFloatAccessor and
 * FiniteFloatCodec.
 */
package io.calrovo.integrations.source.postgres.operations.types

import io.calrovo.cdk.data.LeafCalrovoSchemaType
import io.calrovo.cdk.jdbc.SymmetricJdbcFieldType

object PostgresFloatFieldType :
    SymmetricJdbcFieldType<Float>(
        LeafCalrovoSchemaType.NUMBER,
        FiniteFloatAccessor,
        FiniteFloatCodec,
    )
