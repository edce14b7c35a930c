/*
 * Turns the lines of an extended M3U playlist into M3U_Entry objects. parse walks the lines once
 * with one pending entry: an #EXTINF line opens it and fills its attributes, and the next line not
 * starting with '#' becomes its URL and closes it. M3U_Entry also holds the screen state of each
 * channel (favourite, selection, online flags and its View) and sorts by name.
 */
package com.briravan.elvis.TVsic;

import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleM3UParser {
    /**
     * Matches key="value" pairs, with a key of word characters or hyphens and a value with no
     * quotes: in tvg-logo="a.png" group 1 is tvg-logo and group 2 is a.png.
     */
    private static final Pattern ATRIBUTO = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    //LEE UNA LISTA M3U EXTENDIDA: CADA #EXTINF CON SU URL EN LA SIGUIENTE LINEA
    public List<M3U_Entry> parse(String[] lines) throws IOException {
        List<M3U_Entry> lista = new ArrayList<>();
        M3U_Entry actual = null;
        // False until the first non-blank line has been checked, so the header test runs exactly
        // once.
        boolean cabecera = false;
        for (String linea : lines) {
            linea = linea.trim();
            if (linea.isEmpty()) continue;
            if (!cabecera) {
                // An empty array or one with only blank lines never reaches this check and returns
                // an empty list instead of throwing.
                if (!linea.startsWith("#EXTM3U")) throw new IOException("No es una lista M3U");
                cabecera = true;
            } else if (linea.startsWith("#EXTINF:")) {
                // A new #EXTINF replaces any pending entry, so an #EXTINF with no URL line after
                // it is dropped.
                actual = new M3U_Entry();
                Matcher m = ATRIBUTO.matcher(linea);
                while (m.find()) {
                    // Unknown keys are ignored; a key given twice keeps the last value.
                    switch (m.group(1)) {
                        case "tvg-id": actual.setTvgId(m.group(2)); break;
                        case "tvg-name": actual.setTvgName(m.group(2)); break;
                        case "tvg-logo": actual.setTvgLogo(m.group(2)); break;
                        case "group-title": actual.setGroupTitle(m.group(2)); break;
                    }
                }
                // Fallback name from the text after the last comma: #EXTINF:-1
                // group-title="News",Noticias 24 yields "Noticias 24". A name that itself holds a
                // comma keeps only its last part, and an explicit tvg-name="" also takes this
                // path.
                int coma = linea.lastIndexOf(',');
                if (actual.get_tvgName().isEmpty() && coma >= 0) {
                    actual.setTvgName(linea.substring(coma + 1).trim());
                }
            } else if (!linea.startsWith("#") && actual != null) {
                actual.setUrl(linea);
                lista.add(actual);
                // Cleared so a second URL line can't reuse the same entry.
                actual = null;
            }
        }
        return lista;
    }

    public static class M3U_Entry implements Comparable<M3U_Entry> {
        /**
         * Empty-string defaults let parse call isEmpty on the name with no null check; the parser
         * only ever sets non-null regex groups.
         */
        private String tvgId = "", tvgName = "", tvgLogo = "", groupTitle = "", url = "";
        private boolean favorito, selected, selectedCatego, online, down;
        private View view;

        public String getTvgId() { return tvgId; }
        public void setTvgId(String tvgId) { this.tvgId = tvgId; }
        public String get_tvgName() { return tvgName; }
        public void setTvgName(String tvgName) { this.tvgName = tvgName; }
        public String getTvgLogo() { return tvgLogo; }
        public void setTvgLogo(String tvgLogo) { this.tvgLogo = tvgLogo; }
        public String getGroupTitle() { return groupTitle; }
        public void setGroupTitle(String groupTitle) { this.groupTitle = groupTitle; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public boolean isFavorito() { return favorito; }
        public void setFavorito(boolean favorito) { this.favorito = favorito; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
        public boolean isSelectedCatego() { return selectedCatego; }
        public void setSelectedCatego(boolean selectedCatego) { this.selectedCatego = selectedCatego; }
        public boolean isOnline() { return online; }
        public void setOnline(boolean online) { this.online = online; }
        public void setDown(boolean down) { this.down = down; }
        public View getView() { return view; }
        public void setView(View view) { this.view = view; }

        //ORDENA POR EL NOMBRE tvg-name ("numero@nombre")
        @Override
        public int compareTo(M3U_Entry otro) {
            // Plain String order by character code, so "10@x" sorts before "9@x" because '1' comes
            // before '9'.
            return tvgName.compareTo(otro.tvgName);
        }
    }
}
