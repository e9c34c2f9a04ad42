package com.daltetra.mcmsdk.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.daltetra.mcmsdk.utils.Utils;

public class TrafficNotificationDialog extends Dialog {


	/**
	 * Both callbacks assume setListener was called before a button is pressed; otherwise the click
	 * throws a NullPointerException.
	 */
	public interface OnCLick{		
		// Suscribirse al click del 1er botón del dialog
		void btn1Click();
		// Suscribirse al click del 2o botón del dialog
		void btn2Click();
	}

	private String titulo;
	private String mensaje;
	private int tipoDialog;
	private String txtBtnOk;
	private String txtBtnCancel;
	
	private Button btnOk;
	private Button btnCerrar;
	private OnCLick listeners;

    public void setListener(OnCLick listener){
		listeners = listener;
	}

	/**
	 *
	 * Envía un mensaje con la opción de cerrarlo.
	 * @param context
	 * @param customdialog - android.R.style.Theme_Holo_Light_Dialog
	 * @param tit - Título del mensaje.
	 * @param msj - Mensaje.
	 */
	public TrafficNotificationDialog(Context context, int customdialog, String tit, String msj) {
		super(context, customdialog);
		
		// A dialog with no buttons can only be dismissed by the system, for example by going back
		// or touching outside, depending on the theme.
		tipoDialog = TIPO_DIALOGO.SIN_BOTONES;
		try {
			// Strips the HTML markup to plain text. If fromHtml throws, for example on a null
			// title, the error is printed and titulo stays null, which hides the title view.
			titulo = Html.fromHtml(tit).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If this fails, mensaje stays null and the message view is set to null text.
			mensaje = Html.fromHtml(msj).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 
	 * Envía un mensaje con la opción de cerrarlo y ejecuta la acción del botón que se pasa como parámetro.
	 * @param context
	 * @param customdialog - android.R.style.Theme_Holo_Light_Dialog
	 * @param tit - Título del mensaje.
	 * @param msj - Mensaje.
	 * @param btn1 - Nombre del botón 1.(Volver, Salir, Si, Cancelar...)
	 */
	public TrafficNotificationDialog(Context context, int customdialog, String tit, String msj, String btn1) {
		super(context, customdialog);
		
		tipoDialog = TIPO_DIALOGO.UN_BOTON;
		try {
			titulo = Html.fromHtml(tit).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mensaje = Html.fromHtml(msj).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		txtBtnOk = btn1;
	}
	
	/**
	 * 
	 * Envía un mensaje con la opción de cerrarlo y ejecuta la acción del botón que se pasa como parámetro.
	 * @param context
	 * @param customdialog - android.R.style.Theme_Holo_Light_Dialog
	 * @param tit - Título del mensaje.
	 * @param msj - Mensaje.
	 * @param btn1 - Nombre del botón 1.(Volver, Salir, Si, Cancelar...)
	 * @param btn2 - Nombre del botón 2.(Volver, No, Cancelar...)
	 */
	public TrafficNotificationDialog(Context context, int customdialog, String tit, String msj, String btn1, String btn2) {
		super(context, customdialog);
		
		tipoDialog = TIPO_DIALOGO.DOS_BOTONES;
		try {
			titulo = Html.fromHtml(tit).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mensaje = Html.fromHtml(msj).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		txtBtnOk 		= btn1;
		txtBtnCancel 	= btn2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resources are looked up by name at runtime, so the host app must include the layout
        // "mt_dialog_ok_cancel_view" with the ids "dialog_title", "dialog_message", "ok" and
        // "cancel".
        setContentView(Utils.getResourceIdentifier(getContext(), "mt_dialog_ok_cancel_view", "layout"));

        // The title view is shown only for a non-empty title.
        if (titulo != null && !titulo.equalsIgnoreCase("")) {
        	( (TextView) findViewById(Utils.getResourceIdentifier(getContext(), "dialog_title", "id"))).setVisibility(View.VISIBLE);
        	( (TextView) findViewById(Utils.getResourceIdentifier(getContext(), "dialog_title", "id"))).setText(titulo);
		}
        else
        	( (TextView) findViewById(Utils.getResourceIdentifier(getContext(), "dialog_title", "id"))).setVisibility(View.GONE);

        ( (TextView) findViewById(Utils.getResourceIdentifier(getContext(), "dialog_message", "id"))).setText(mensaje);
        btnOk 			= ( (Button) findViewById(Utils.getResourceIdentifier(getContext(), "ok", "id")));
        btnCerrar 		= ( (Button) findViewById(Utils.getResourceIdentifier(getContext(), "cancel", "id")));

		// tipoDialog was fixed by the chosen constructor. Button 1 always maps to the "ok" view
		// and button 2 to the "cancel" view.
		switch (tipoDialog) {
		case TIPO_DIALOGO.DOS_BOTONES:
			btnOk.setText(txtBtnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listeners.btn1Click();
				}
			});
			btnCerrar.setText(txtBtnCancel);
			btnCerrar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listeners.btn2Click();

				}
			});
			break;
		case TIPO_DIALOGO.UN_BOTON:
			// With one button, only "ok" stays visible and it calls btn1Click.
			btnCerrar.setVisibility(View.GONE);
			btnOk.setText(txtBtnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listeners.btn1Click();
				}
			});
			break;

		default:
			// Covers SIN_BOTONES and any other value by hiding both buttons.
			btnOk.setVisibility(View.GONE);
			btnCerrar.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Tipos de dialogos posibles.
	 * <br> <br> {@link TIPO_DIALOGO#SIN_BOTONES}
	 * <br> <br> {@link TIPO_DIALOGO#UN_BOTON}
	 * <br> <br> {@link TIPO_DIALOGO#DOS_BOTONES}
	 */
	public interface TIPO_DIALOGO {
		/**
		 * Values are compared in the onCreate switch; a new type needs its own case there, or it
		 * falls into the no-buttons branch.
		 */
		final int SIN_BOTONES 	= 0;
		final int UN_BOTON 		= 1;
		final int DOS_BOTONES 	= 2;
	}
}
