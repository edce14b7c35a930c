/*
 * Adapts a list of parsed M3U entries to a RecyclerView in one of two modes chosen by tipo. Mode 1
 * shows each entry's group title as a category row, and mode 2 shows a channel row with logo,
 * number, name, favourite and online markers. Each inflated row sends clicks and long clicks to
 * the adapter, which passes them on to listeners set from outside. Binding also paints the
 * selected entry red, asks its row for focus, and stores the row view back into the entry.
 */
package com.briravan.elvis.TVsic;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class Adaptador extends RecyclerView.Adapter<Adaptador.ViewHolderDatos> implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
    private View.OnClickListener listener;
    private View.OnFocusChangeListener listenerFocus;
    private View.OnLongClickListener listenerLong;
    private List<SimpleM3UParser.M3U_Entry> lista;
    /**
     * Fixed for the life of the adapter: 1 builds category rows and 2 builds channel rows, and it
     * picks both the inflation branch and the binding branch.
     */
    private int tipo;
    /**
     * Appended to every logo URL as a query value, so changing it changes the URL string Picasso
     * uses as its cache key.
     */
    private int id_images;

    public Adaptador(List<SimpleM3UParser.M3U_Entry> lista, int tipo, int id_images) {
        this.tipo = tipo;
        this.lista = lista;
        this.id_images = id_images;
    }

    @Override
    public ViewHolderDatos onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (tipo == 1 || tipo == 2){
            // Inflating with a null parent leaves the view without layout params, so the next
            // lines give it full width and wrapped height explicitly.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_muro_item, null, false);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            // The adapter itself listens on every row and only forwards to listener or
            // listenerLong, so rows created before setOnClickListener still report clicks once a
            // listener is set.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        return new ViewHolderDatos(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderDatos holder, int position) {
        holder.asignarDatos(lista.get(position));
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.listenerLong = listener;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
    @Override
    public boolean onLongClick(View view) {
        if (listenerLong != null) {
            listenerLong.onLongClick(view);
        }

        // Returning true consumes the long press even when no listener is set, so a normal click
        // is not also delivered after it.
        return true;
    }


    public class ViewHolderDatos extends RecyclerView.ViewHolder {
        private ImageView logo;
        private ImageView iv_fav,iv_online;
        private TextView tv_nombre;
        private View v;

        public ViewHolderDatos(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_logo);
            iv_fav = itemView.findViewById(R.id.iv_fav);
            iv_online=itemView.findViewById(R.id.iv_online);
            tv_nombre = itemView.findViewById(R.id.tv_nombre);
            v = itemView;
        }
        public void asignarDatos(SimpleM3UParser.M3U_Entry canal){

            if (tipo == 1){
                logo.setVisibility(View.GONE);
                tv_nombre.setText(canal.getGroupTitle());
                if (canal.isSelectedCatego()) {
                    tv_nombre.setTextColor(Color.RED);
                    // Requesting focus while binding moves D-pad focus to the selected category as
                    // soon as its row is bound.
                    this.v.requestFocus();
                } else {
                    tv_nombre.setTextColor(Color.BLACK);
                }
            }else if (tipo == 2){
                try {
                    if (!canal.getTvgLogo().isEmpty()){
                        // For example, a logo URL bound with id_images 3 is loaded with "?v=3"
                        // appended, and any load error shows the app logo drawable instead.
                        Picasso.get().load(canal.getTvgLogo()+"?v="+id_images).error(R.drawable.logo).fit().centerInside().into(logo);    
                    } else {
                        // Rows are recycled, so a load still pending for the previous entry is
                        // cancelled; otherwise it could land in this row after the image is
                        // cleared.
                        Picasso.get().cancelRequest(logo);
                        logo.setImageDrawable(null);
                    }
                } catch (Exception e) {

                }

                // Channels show "id. name", so id 12 with name News becomes "12. News"; the
                // RETROCEDER entry and entries without an id show only the name.
                if (canal.getTvgId() != null && !canal.getTvgId().equals("RETROCEDER")){
                    tv_nombre.setText(canal.getTvgId() + ". " + canal.get_tvgName());
                }
                else
                    tv_nombre.setText(canal.get_tvgName());
                if (canal.isFavorito())
                    iv_fav.setVisibility(View.VISIBLE);
                else
                    iv_fav.setVisibility(View.GONE);
                iv_online.setVisibility(canal.isOnline() ? View.VISIBLE : View.GONE);
                if (canal.isSelected()) {
                    tv_nombre.setTextColor(Color.RED);
                    this.v.requestFocus();
                } else {
                    tv_nombre.setTextColor(Color.BLACK);
                }
            }
            // Hands this row's view to the entry; because rows are recycled, the same view may
            // later be handed to a different entry.
            canal.setView(this.v);
        }
    }


}
