package io.calrovo.cdk.command;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * $ConfigurationSpecificationSupplier$Definition is the [BeanDefinition] implementation for the
 * [ConfigurationSpecificationSupplier] type.
 *
 * <p>Class: [io.calrovo.cdk.command.ConfigurationSpecificationSupplier]
 */
@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $ConfigurationSpecificationSupplier$Definition
        extends AbstractInitializableBeanDefinitionAndReference {

    public static final AnnotationMetadata $ANNOTATION_METADATA =
            new DefaultAnnotationMetadata(
                    Map.of("jakarta.inject.Singleton", Map.of()),
                    Map.of("jakarta.inject.Scope", Map.of()),
                    Map.of("jakarta.inject.Scope", Map.of()),
                    Map.of("jakarta.inject.Singleton", Map.of()),
                    Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
                    false,
                    false);

    private static Throwable FAILURE;

    private static AbstractInitializableBeanDefinition.MethodOrFieldReference CONSTRUCTOR;

    private static Map TYPE_ARGUMENTS;

    private static final AbstractInitializableBeanDefinition.PrecalculatedInfo INFO;

    static {
        try {
            CONSTRUCTOR =
                    new AbstractInitializableBeanDefinition.MethodReference(
                            ConfigurationSpecificationSupplier.class,
                            "<init>",
                            new Argument[] {
                                Argument.ofTypeVariable(
                                        ConfigurationSpecification.class,
                                        "micronautPropertiesFallback",
                                        "T",
                                        new DefaultAnnotationMetadata(
                                                Map.of("jakarta.annotation.Nonnull", Map.of()),
                                                Map.of(),
                                                Map.of(),
                                                Map.of("jakarta.annotation.Nonnull", Map.of()),
                                                Map.of(),
                                                false,
                                                false),
                                        null),
                                Argument.of(
                                        String.class,
                                        "jsonPropertyValue",
                                        new DefaultAnnotationMetadata(
                                                Map.of(
                                                        "io.micronaut.context.annotation.Value",
                                                                Map.of(
                                                                        "value",
                                                                                "${calrovo.connector.config.json}"),
                                                                "jakarta.annotation.Nullable",
                                                                Map.of()),
                                                        Map.of("jakarta.inject.Qualifier", Map.of()),
                                                        Map.of("jakarta.inject.Qualifier", Map.of()),
                                                        Map.of(
                                                                "io.micronaut.context.annotation.Value",
                                                                        Map.of(
                                                                                "value",
                                                                                        "${calrovo.connector.config.json}"),
                                                                        "jakarta.annotation.Nullable",
                                                                        Map.of()),
                                                        Map.of(
                                                                "jakarta.inject.Qualifier",
                                                                List.of("io.micronaut.context.annotation.Value")),
                                                        true,
                                                        false),
                                                null)
                                    },
                                    new DefaultAnnotationMetadata(
                                            Map.of("jakarta.annotation.Nonnull", Map.of()),
                                            Map.of(),
                                            Map.of(),
                                            Map.of("jakarta.annotation.Nonnull", Map.of()),
                                            Map.of(),
                                            false,
                                            false));
            TYPE_ARGUMENTS =
                    Map.of(
                                    "io.calrovo.cdk.command.ConfigurationSpecificationSupplier",
                                    new Argument[] {
                                        Argument.ofTypeVariable(ConfigurationSpecification.class, "T")
                                    },
                                    "java.util.function.Supplier",
                                    new Argument[] {
                                        Argument.ofTypeVariable(ConfigurationSpecification.class, "T")
                                    });
        } catch (Throwable e) {
            FAILURE = e;

            CONSTRUCTOR = null;

            TYPE_ARGUMENTS = null;
        }

        INFO =
                new AbstractInitializableBeanDefinition.PrecalculatedInfo(
                        Optional.of("jakarta.inject.Singleton"),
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
    public Object instantiate(
            BeanResolutionContext resolutionContext, BeanContext context) {
        var jsonPropertyValue =
                (String)
                        super.getPropertyPlaceholderValueForConstructorArgument(
                                resolutionContext,
                                context,
                                1,
                                "${calrovo.connector.config.json}");
        // Kotlin default-arguments mask: bit 2 marks the JSON value as absent.
        int defaultsMask = 0;
        if (jsonPropertyValue == null) {
            defaultsMask |= 2;
        }

        var bean =
                new ConfigurationSpecificationSupplier(
                        (ConfigurationSpecification)
                                super.getBeanForConstructorArgument(resolutionContext, context, 0, null),
                        jsonPropertyValue,
                        defaultsMask,
                        null);
        return this.inject(resolutionContext, context, bean);
    }

    @Override
    public Object inject(
            BeanResolutionContext resolutionContext,
            BeanContext context,
            Object bean) {
        // No injections are needed for this bean definition.

        final ConfigurationSpecificationSupplier cast = (ConfigurationSpecificationSupplier)bean;

        return super.inject(resolutionContext, context, bean);
    }

    public $ConfigurationSpecificationSupplier$Definition() {
        this(ConfigurationSpecificationSupplier.class, CONSTRUCTOR);
    }

    protected $ConfigurationSpecificationSupplier$Definition(
            Class beanType,
            AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
        super(
                beanType,
                constructor,
                $ANNOTATION_METADATA,
                null,
                null,
                null,
                null,
                TYPE_ARGUMENTS,
                INFO,
                new Condition[0],
                new Condition[0],
                FAILURE);
    }

    @Override
    public BeanDefinition load() {
        return new $ConfigurationSpecificationSupplier$Definition();
    }

    @Override
    public boolean isEnabled(BeanContext context) {
        return true;
    }

    @Override
    public boolean isEnabled(
            BeanContext context, BeanResolutionContext resolutionContext) {
        return true;
    }
}
