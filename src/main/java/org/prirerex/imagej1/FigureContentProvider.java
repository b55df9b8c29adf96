package org.prirerex.imagej1;

import java.util.Collections;
import java.util.List;

/**
 * Extension point for panel content providers.
 *
 * <p>The render contract passes a fixed array of inputs and expects one
 * generated image, optionally followed by tagged strings such as a resolved
 * data source.
 */
public interface FigureContentProvider {
  /** Human-readable provider name shown in the panel type menu. */
  String getTypeName();

  /** Generate output content for the current panel render request. */
  Object[] provide(Object[] args);

  /** Provider-specific custom properties shown in the property editor. */
  default List<ProviderProperty> getCustomProperties() {
    // An empty list means the provider adds no properties to the editor.
    return Collections.emptyList();
  }
}
