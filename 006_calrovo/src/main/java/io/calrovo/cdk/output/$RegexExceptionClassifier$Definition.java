package io.calrovo.cdk.output;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.context.conditions.MatchesPropertyCondition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataSupport;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
        service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $RegexExceptionClassifier$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
            Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[] {
                    new AnnotationValue<io.micronaut.context.annotation.Requires>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.exception-classifiers.regex.rules"
                ),                            AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
            )}
        ),"jakarta.inject.Singleton",Map.of())
            , Map.of("jakarta.inject.Scope",Map.of())
            , Map.of("jakarta.inject.Scope",Map.of())
            , Map.of("io.micronaut.context.annotation.Requirements",Map.of("value",new AnnotationValue[] {
                    new AnnotationValue<io.micronaut.context.annotation.Requires>("io.micronaut.context.annotation.Requires",Map.of("property","calrovo.connector.exception-classifiers.regex.rules"
                ),                            AnnotationMetadataSupport.ANNOTATION_DEFAULT_VALUES_PROVIDER
            )}
        ),"jakarta.inject.Singleton",Map.of())
            , Map.of("jakarta.inject.Scope",List.of("jakarta.inject.Singleton"))
            , false
            , false
    );

    private static final Throwable $FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static Map $TYPE_ARGUMENTS;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;

    private static final Condition[] $PRE_CONDITIONS;

    private static final Condition[] $POST_CONDITIONS;
    static {
        // a failure while loading referenced classes is kept and reported by the bean definition
        Throwable failure = null;
        try {
            $CONSTRUCTOR =
            new AbstractInitializableBeanDefinition.MethodReference(
                io.calrovo.cdk.output.RegexExceptionClassifier.class,
                "<init>",
                new Argument[]{
                        Argument.of(
                                                int.class,
                                                "orderValue",
                                                new DefaultAnnotationMetadata(
                                                        Map.of("io.micronaut.context.annotation.Value",Map.of("value","${calrovo.connector.exception-classifiers.regex.order:10}"
                )
        ,                                                                "jakarta.annotation.Nonnull",Map.of()
                )
        ,                                                         Map.of("jakarta.inject.Qualifier",Map.of()
                )
        ,                                                         Map.of("jakarta.inject.Qualifier",Map.of()
                )
        ,                                                         Map.of("io.micronaut.context.annotation.Value",Map.of("value","${calrovo.connector.exception-classifiers.regex.order:10}"
                )
        ,                                                                "jakarta.annotation.Nonnull",Map.of()
                )
        ,                                                         Map.of("jakarta.inject.Qualifier",List.of("io.micronaut.context.annotation.Value")
                )
        ,                                                         true
        ,                                                         false
                                                ),null
                                            ),
        Argument.of(java.util.List.class,"rules",new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull",Map.of()
)
        ,Map.of()
        ,Map.of()
        ,Map.of("jakarta.annotation.Nonnull",Map.of()
)
        ,Map.of()
        ,false
        ,false
),Argument.of(
                                                io.calrovo.cdk.output.RegexExceptionClassifierRule.class,
                                                "E"
                                            ))},
                
                new DefaultAnnotationMetadata(
                        Map.of("jakarta.annotation.Nonnull",Map.of(
                )
        )
         , Map.of(
        )
         , Map.of(
        )
         , Map.of("jakarta.annotation.Nonnull",Map.of(
                )
        )
         , Map.of(
        )
         , false
         , false
        )
            );
            $TYPE_ARGUMENTS =                 Map.of("io.calrovo.cdk.output.ExceptionClassifier", new Argument[] {
                                                        }, "io.calrovo.cdk.output.RegexExceptionClassifier", new Argument[] {
                                                        }, "io.calrovo.cdk.output.RuleBasedExceptionClassifier", new Argument[] {
                                            Argument.of(
                                                                                                                    io.calrovo.cdk.output.RegexExceptionClassifierRule.class,
                                                                                                                    "T"
                                                                                                                )}, "io.micronaut.core.order.Ordered", new Argument[] {
                                                        }
);        } catch (Throwable e) {
            failure = e;
            $CONSTRUCTOR = null;
            $TYPE_ARGUMENTS = null;
        }
        $FAILURE = failure;
        $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(
            Optional.of("jakarta.inject.Singleton"),
            false,
            false,
            true,
            false,
            false,
            false,
            false,
            false
        );
        $PRE_CONDITIONS = new Condition[]{new MatchesPropertyCondition("calrovo.connector.exception-classifiers.regex.rules",null,null,MatchesPropertyCondition.Condition.CONTAINS
)};
        $POST_CONDITIONS = new Condition[]{};
    }

    @Override
    public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
        io.calrovo.cdk.output.RegexExceptionClassifier $instance =
            new io.calrovo.cdk.output.RegexExceptionClassifier(
                ((Number) super.getPropertyPlaceholderValueForConstructorArgument($beanResolutionContext , $beanContext, 0, "${calrovo.connector.exception-classifiers.regex.order:10}")).intValue(),
                (List) super.getBeansOfTypeForConstructorArgument($beanResolutionContext , $beanContext, 1, ((AbstractInitializableBeanDefinition.MethodReference) $CONSTRUCTOR).arguments[1].getTypeParameters()[0], null)
            );
        return inject($beanResolutionContext , $beanContext, $instance);
    }

    @Override
    public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
        RegexExceptionClassifier $value = (RegexExceptionClassifier)$instance;
        return super.inject($beanResolutionContext , $beanContext, $value);
    }

    public $RegexExceptionClassifier$Definition() {
        this(io.calrovo.cdk.output.RegexExceptionClassifier.class, $CONSTRUCTOR);
    }

    protected $RegexExceptionClassifier$Definition(
            Class kclass,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(
            kclass,
            constructor,
            $ANNOTATION_METADATA,
            null
            ,
            null
            ,
            null
            ,
            null
            ,
            $TYPE_ARGUMENTS,
            $INFO,
            $PRE_CONDITIONS,
            $POST_CONDITIONS,
            $FAILURE
        );
        
    }

    @Override
    public BeanDefinition load() {
        return new $RegexExceptionClassifier$Definition();
    }
}
