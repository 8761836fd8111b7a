package io.calrovo.cdk.output;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
        service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $PrintStreamFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
    public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
            Map.of("io.micronaut.context.annotation.Factory",Map.of(),"jakarta.inject.Singleton",Map.of())
            , Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()))
            , Map.of("io.micronaut.context.annotation.DefaultScope",Map.of("value",$micronaut_load_class_value_0()))
            , Map.of("io.micronaut.context.annotation.Factory",Map.of(),"jakarta.inject.Singleton",Map.of())
            , Map.of("io.micronaut.context.annotation.DefaultScope",List.of("io.micronaut.context.annotation.Factory"))
            , false
            , false
    );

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
                "<init>",
                null,
                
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
        } catch (Throwable e) {
            failure = e;
            $CONSTRUCTOR = null;
        }
        $FAILURE = failure;
        $INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(
            Optional.empty(),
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
        io.calrovo.cdk.output.PrintStreamFactory $instance =
            new io.calrovo.cdk.output.PrintStreamFactory();
        return inject($beanResolutionContext , $beanContext, $instance);
    }

    @Override
    public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
        PrintStreamFactory $value = (PrintStreamFactory)$instance;
        return super.inject($beanResolutionContext , $beanContext, $value);
    }

    static AnnotationClassValue $micronaut_load_class_value_0() {
        try {
            return new AnnotationClassValue<>(Singleton.class);
        } catch (java.lang.Throwable t) {
            return new AnnotationClassValue<>("jakarta.inject.Singleton");
        }
    }

    public $PrintStreamFactory$Definition() {
        this(io.calrovo.cdk.output.PrintStreamFactory.class, $CONSTRUCTOR);
    }

    protected $PrintStreamFactory$Definition(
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
        return new $PrintStreamFactory$Definition();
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
