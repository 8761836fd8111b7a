package io.calrovo.cdk.command;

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

/**
 * $ConfiguredCatalogFactory$Definition is the [BeanDefinition] implementation for the
 * [ConfiguredCatalogFactory] type.
 *
 * <p>Class: [io.calrovo.cdk.command.ConfiguredCatalogFactory]
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $ConfiguredCatalogFactory$Definition
        extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA =
            new DefaultAnnotationMetadata(
                    Map.of(
                            "io.micronaut.context.annotation.Factory",
                            Map.of(),
                            "jakarta.inject.Singleton",
                            Map.of()),
                    Map.of(
                            "io.micronaut.context.annotation.DefaultScope",
                            Map.of("value", loadSingletonClassValue())),
                    Map.of(
                            "io.micronaut.context.annotation.DefaultScope",
                            Map.of("value", loadSingletonClassValue())),
                    Map.of(
                            "io.micronaut.context.annotation.Factory",
                            Map.of(),
                            "jakarta.inject.Singleton",
                            Map.of()),
                    Map.of(
                            "io.micronaut.context.annotation.DefaultScope",
                            List.of("io.micronaut.context.annotation.Factory")),
                    false,
                    false);

    private static Throwable FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference CONSTRUCTOR;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo INFO;

    static {
        try {
            CONSTRUCTOR =
                    new AbstractInitializableBeanDefinition.MethodReference(
                            ConfiguredCatalogFactory.class,
                            "<init>",
                            null,
                            new DefaultAnnotationMetadata(
                                    Map.of("jakarta.annotation.Nonnull", Map.of()),
                                    Map.of(),
                                    Map.of(),
                                    Map.of("jakarta.annotation.Nonnull", Map.of()),
                                    Map.of(),
                                    false,
                                    false));
        } catch (Throwable e) {
            FAILURE = e;

            CONSTRUCTOR = null;
        }

        INFO =
                new AbstractInitializableBeanDefinition.PrecalculatedInfo(
                        Optional.empty(),
                        false,
                        false,
                        true,
                        false,
                        false,
                        false,
                        false,
                        false);
    }

    @Override
    public Object instantiate(BeanResolutionContext resolutionContext, BeanContext context) {
        ConfiguredCatalogFactory bean = new ConfiguredCatalogFactory();
        return this.inject(resolutionContext, context, bean);
    }

    @Override
    public Object inject(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        // No injections are needed for this bean definition.

        ConfiguredCatalogFactory cast = (ConfiguredCatalogFactory)bean;

        return super.inject(resolutionContext, context, bean);
    }

    @SuppressWarnings("unchecked")
    static AnnotationClassValue loadSingletonClassValue() {
        try {
            return new AnnotationClassValue(Singleton.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("jakarta.inject.Singleton");
        }
    }

    public $ConfiguredCatalogFactory$Definition() {
        this(ConfiguredCatalogFactory.class, CONSTRUCTOR);
    }

    protected $ConfiguredCatalogFactory$Definition(
            Class beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(
                beanType,
                constructor,
                $ANNOTATION_METADATA,
                null,
                null,
                null,
                null,
                null,
                INFO,
                new Condition[0],
                new Condition[0],
                FAILURE);
    }

    @Override
    public BeanDefinition load() {
        return new $ConfiguredCatalogFactory$Definition();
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
