package io.calrovo.cdk.output;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.annotation.DefaultImplementation;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
        service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $LoggingCatalogValidationFailureHandler$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
            Map.of("jakarta.inject.Singleton",Map.of())
            , Map.of("jakarta.inject.Scope",Map.of())
            , Map.of("jakarta.inject.Scope",Map.of())
            , Map.of("io.micronaut.context.annotation.DefaultImplementation",Map.of("name",$micronaut_load_class_value_0(),"value",$micronaut_load_class_value_0()),"jakarta.inject.Singleton",Map.of())
            , Map.of("jakarta.inject.Scope",List.of("jakarta.inject.Singleton"))
            , false
            , false
    );

    private static final Throwable $FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static Map $TYPE_ARGUMENTS;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;
    static {
        // a failure while loading referenced classes is kept and reported by the bean definition
        Throwable failure = null;
        try {
            $CONSTRUCTOR =
            new AbstractInitializableBeanDefinition.MethodReference(
                io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler.class,
                "<init>",
                new Argument[]{
                        Argument.of(
                                                io.calrovo.cdk.output.OutputConsumer.class,
                                                "outputConsumer",
                                                new DefaultAnnotationMetadata(
                                                        Map.of("jakarta.annotation.Nonnull",Map.of()
                )
        ,                                                         Map.of()
        ,                                                         Map.of()
        ,                                                         Map.of("jakarta.annotation.Nonnull",Map.of()
                )
        ,                                                         Map.of()
        ,                                                         false
        ,                                                         false
                                                ),null
                                            )
                },
                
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
            $TYPE_ARGUMENTS =                 Map.of("io.calrovo.cdk.output.CatalogValidationFailureHandler", new Argument[] {
                                                                                                                            }, "io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler", new Argument[] {
                                                                                                                            }, "java.util.function.Consumer", new Argument[] {
                                                                                                                            Argument.of(
                                                                                                                                                    io.calrovo.cdk.output.CatalogValidationFailure.class,
                                                                                                                                                    "T"
                                                                                                                                                )}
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
        DefaultAnnotationMetadata.registerAnnotationDefaults(
            $micronaut_load_class_value_1(),
            Map.of()
        );
    }

    @Override
    public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
        io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler $instance =
            new io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler(
                (OutputConsumer) super.getBeanForConstructorArgument($beanResolutionContext , $beanContext, 0, null)
            );
        return inject($beanResolutionContext , $beanContext, $instance);
    }

    @Override
    public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
        LoggingCatalogValidationFailureHandler $value = (LoggingCatalogValidationFailureHandler)$instance;
        return super.inject($beanResolutionContext , $beanContext, $value);
    }

    static AnnotationClassValue $micronaut_load_class_value_0() {
        try {
            return new AnnotationClassValue<>(io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler.class);
        } catch (java.lang.Throwable t) {
            return new AnnotationClassValue<>("io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler");
        }
    }

    static AnnotationClassValue $micronaut_load_class_value_1() {
        try {
            return new AnnotationClassValue<>(DefaultImplementation.class);
        } catch (java.lang.Throwable t) {
            return new AnnotationClassValue<>("io.micronaut.context.annotation.DefaultImplementation");
        }
    }

    public $LoggingCatalogValidationFailureHandler$Definition() {
        this(io.calrovo.cdk.output.LoggingCatalogValidationFailureHandler.class, $CONSTRUCTOR);
    }

    protected $LoggingCatalogValidationFailureHandler$Definition(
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
            new Condition[] {

            },
            new Condition[] {

            },
            $FAILURE
        );
        
    }

    @Override
    public BeanDefinition load() {
        return new $LoggingCatalogValidationFailureHandler$Definition();
    }

    @Override
    public boolean isEnabled(BeanContext context) {
        return true;
    }

    @Override
    public boolean isEnabled(BeanContext context, BeanResolutionContext resolutionContext) {
        return true;
    }
}
