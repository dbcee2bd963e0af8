/*
 * Wrapper that sends a list of macros to another phone as one object.
 */
package us.renlavex.tasker.models.share;

import java.util.List;

import us.renlavex.tasker.models.Macro;

public class ShareMacroList {
    public List<Macro> macros;

    public ShareMacroList() { }

    public ShareMacroList(List<Macro> macros) {
        this.macros = macros;
    }
}
