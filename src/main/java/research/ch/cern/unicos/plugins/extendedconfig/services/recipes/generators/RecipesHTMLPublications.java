/*
 * Produces recipe HTML output by handing the parent three parts in order: head file content, a
 * body built by Mustache templates, and tail file content. The body walks each recipe class and
 * renders the classes template for it, then the instances template for that class's instances.
 * Instances belong to a class when their className exactly equals the class's name.
 */
package research.ch.cern.unicos.plugins.extendedconfig.services.recipes.generators;

import com.github.mustachejava.Mustache;

import java.util.HashMap;
import java.util.stream.Collectors;

import research.ch.cern.unicos.plugins.extendedconfig.model.generators.AppendFileContent;
import research.ch.cern.unicos.plugins.extendedconfig.model.generators.CompositeOutputGenerator;
import research.ch.cern.unicos.plugins.extendedconfig.model.recipes.Recipes;

public class RecipesHTMLPublications extends CompositeOutputGenerator {

    public RecipesHTMLPublications(
        final Mustache classes, final Mustache instances, final String headFilePath, final String tailFilePath, final Recipes recipes) {
        super(new AppendFileContent(headFilePath),
              (writer) -> {
                  for (final Recipes.RcpClass rcpClass : recipes.rcpClasses) {
                      classes.execute(writer, new HashMap<String, Object>() {{
                          put("className", rcpClass.className);
                          put("instanceCount", rcpClass.instanceCount);
                          // Takes the first matching instance's name, or an empty string when the
                          // class has no instances.
                          put("instanceName", recipes.rcpInstances
                              .stream()
                              .filter(rcpInstance -> rcpInstance.className.equals(rcpClass.className))
                              .findFirst()
                              .map(rcpInstance -> rcpInstance.instanceName)
                              .orElse(""));
                      }});
                      // Repeats the same filter over all instances for each class, collecting
                      // every match rather than just the first.
                      instances.execute(writer, new HashMap<String, Object>() {{
                          put("rcpInstances", recipes.rcpInstances
                              .stream()
                              .filter(rcpInstance -> rcpInstance.className.equals(rcpClass.className))
                              .collect(Collectors.toList())
                          );
                      }});
                  }
              },
              new AppendFileContent(tailFilePath));
    }
}
