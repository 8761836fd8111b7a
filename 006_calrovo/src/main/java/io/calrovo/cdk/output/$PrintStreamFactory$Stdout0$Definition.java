package io.calrovo.cdk.output;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
        service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $PrintStreamFactory$Stdout0$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public static final AnnotationMetadata $ANNOTATION_METADATA = new AnnotationMetadataHierarchy(new AnnotationMetadata[] {
                new DefaultAnnotationMetadata(
                        Map.of("io.micronaut.context.annotation.Factory",Map.of(),"jakarta.inject.Singleton",Map.of())
                        , Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()))
                        , Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()))
                        , Map.of("io.micronaut.context.annotation.Factory",Map.of(),"jakarta.inject.Singleton",Map.of())
                        , Map.of("io.micronaut.context.annotation.DefaultScope",List.of("io.micronaut.context.annotation.Factory"))
                        , false
                        , false
                ), 
                new DefaultAnnotationMetadata(
                        Map.of("jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of())
                        , Map.of("jakarta.inject.Scope",Map.of())
                        , Map.of("jakarta.inject.Scope",Map.of())
                        , Map.of("jakarta.annotation.Nonnull",Map.of(),"jakarta.inject.Singleton",Map.of())
                        , Map.of("jakarta.inject.Scope",List.of("jakarta.inject.Singleton"))
                        , false
                        , false
                )
            });

    private static final Throwable $FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INFO;
    static {
        // a failure while loading referenced classes is kept and reported by the bean definition
        Throwable failure = null;
        try {
            $CONSTRUCTOR =
            new AbstractInitializableBeanDefinition.MethodReference(
                io.calrovo.cdk.output.PrintStreamFactory.class,
                "stdout",
                null,
                
                new DefaultAnnotationMetadata(
                        Map.of("io.micronaut.context.annotation.Factory",Map.of()
        ,                                                         "jakarta.annotation.Nonnull",Map.of()
        ,                                                         "jakarta.inject.Singleton",Map.of()
                )
        ,                                                         Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()
        )
        ,                                                                "jakarta.inject.Scope",Map.of(
                )
                )
        ,                                                         Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()
        )
        ,                                                                "jakarta.inject.Scope",Map.of(
                )
                )
        ,                                                         Map.of("io.micronaut.context.annotation.Factory",Map.of()
        ,                                                                "jakarta.annotation.Nonnull",Map.of()
        ,                                                                "jakarta.inject.Singleton",Map.of(
                )
                )
        ,                                                         Map.of("io.micronaut.context.annotation.DefaultScope",List.of("io.micronaut.context.annotation.Factory")
        ,                                                                "jakarta.inject.Scope",List.of("jakarta.inject.Singleton")
                )
        ,                                                         false
        ,                                                         false
        )
            );
        } catch (Throwable e) {
            failure = e;
            $CONSTRUCTOR = null;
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
    }

    @Override
    public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
        final DefaultBeanContext $beanProducerContext  = ((DefaultBeanContext) $beanContext);
        Object $factoryBean = $beanProducerContext.getBean($beanResolutionContext, io.calrovo.cdk.output.PrintStreamFactory.class, null);
        $beanResolutionContext.markDependentAsFactory();
        PrintStream $instance = ((io.calrovo.cdk.output.PrintStreamFactory) $factoryBean)
            .stdout(
            );
        return inject($beanResolutionContext , $beanContext, $instance);
    }

    @Override
    public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
        PrintStream $value = (PrintStream)$instance;
        return super.inject($beanResolutionContext , $beanContext, $value);
    }

    static AnnotationClassValue $micronaut_load_class_value_0() {
        try {
            return new AnnotationClassValue<>(Singleton.class);
        } catch (java.lang.Throwable t) {
            return new AnnotationClassValue<>("jakarta.inject.Singleton");
        }
    }

    public $PrintStreamFactory$Stdout0$Definition() {
        this(PrintStream.class, $CONSTRUCTOR);
    }

    protected $PrintStreamFactory$Stdout0$Definition(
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
            (java.util.Map) null
            ,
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
        return new $PrintStreamFactory$Stdout0$Definition();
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
