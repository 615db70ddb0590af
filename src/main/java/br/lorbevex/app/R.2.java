package br.lorbevex.app;

public final class R {

  public static final class style {

    public static int Theme_Obd = 2131821181;

    public static int TextAppearance_Obd_BodyMedium = 2131821067;

    public static int TextAppearance_Obd_HeadlineSmall = 2131821068;

    public static int TextAppearance_Obd_TitleMedium = 2131821072;

    public static int TextAppearance_Obd_MonoSmall = 2131821071;

    public static int TextAppearance_Obd_LabelSmall = 2131821069;

    public static int TextAppearance_Obd_MetricLarge = 2131821070;

    public static int ShapeAppearance_Obd_Circle = 2131820928;

    public static int ShapeAppearance_Obd_Medium = 2131820929;

    public static int ShapeAppearance_Obd_Small = 2131820930;

    public static int Widget_Obd_Button_Primary = 2131821680;

    public static int Widget_Obd_Button_Tonal = 2131821683;

    public static int Widget_Obd_Button_Outlined = 2131821679;

    public static int Widget_Obd_Button_Text = 2131821682;

    public static int Widget_Obd_Button_Send = 2131821681;

    public static int Widget_Obd_TextInputLayout = 2131821688;

    public static int Widget_Obd_Card = 2131821684;

    public static int Widget_Obd_Spinner = 2131821687;

    public static int Widget_Obd_Nav_Label = 2131821686;

    public static int Widget_Obd_Chip = 2131821685;

    public static int Widget_Obd_Toggle = 2131821689;

    private style() {
    }
  }

  public static final class string {

    public static int wizard_original_de_fabrica_obd_ii = 2131756860;

    public static int wizard_injecao_programavel_speeduino_megasquirt = 2131756855;

    public static int wizard_meu_veiculo = 2131756857;

    public static int wizard_tipo_de_injecao = 2131756866;

    public static int wizard_informe_como_o_app_conecta = 2131756854;

    public static int wizard_preencher_depois = 2131756864;

    public static int wizard_escolha_como_o_app_conecta = 2131756853;

    public static int wizard_adaptador_obd = 2131756849;

    public static int wizard_seu_veiculo = 2131756865;

    public static int wizard_passo_1_de_3 = 2131756862;

    public static int wizard_opcional_se_preencher_agora_o = 2131756859;

    public static int wizard_apelido_do_veiculo = 2131756850;

    public static int wizard_passo_de = 2131756863;

    public static int wizard_isso_define_como_o_app = 2131756856;

    public static int wizard_de_um_apelido_ao_veiculo = 2131756852;

    public static int wizard_abc1234_ou_abc1d23 = 2131756848;

    public static int wizard_de_um_apelido_ao_carro = 2131756851;

    public static int wizard_ou_toque_em_preencher_depois = 2131756861;

    public static int wizard_obrigatorio_para_injecao_programavel_sem = 2131756858;

    public static int vehicle_form_salvar_alteracoes = 2131756816;

    public static int vehicle_form_remova_as_outras_pessoas_com = 2131756815;

    public static int vehicle_form_excluir_veiculo = 2131756807;

    public static int vehicle_form_novo_veiculo = 2131756812;

    public static int vehicle_form_as_viagens_de_passam_para = 2131756803;

    public static int vehicle_form_informe_um_apelido = 2131756808;

    public static int vehicle_form_veiculo_criado_mas_o_cambio = 2131756819;

    public static int vehicle_form_dados_salvos = 2131756805;

    public static int vehicle_form_veiculo_excluido = 2131756820;

    public static int vehicle_form_o_veiculo_as_viagens_e = 2131756813;

    public static int vehicle_form_excluir = 2131756806;

    public static int vehicle_form_para_excluir_primeiro_remova_as = 2131756814;

    public static int vehicle_form_avisa_se_o_veiculo_ja = 2131756804;

    public static int vehicle_form_juntar_os_dados = 2131756811;

    public static int vehicle_form_juntar = 2131756809;

    public static int vehicle_form_tenho_um_convite = 2131756818;

    public static int vehicle_form_juntar_com = 2131756810;

    public static int vehicle_form_so_o_dono_edita_os = 2131756817;

    public static int video_controls_novo = 2131756846;

    public static int video_controls_salvo_em_filmes_obd_log = 2131756847;

    public static int video_controls_ligar_obd = 2131756845;

    public static int verify_email_codigo_reenviado_confira_seu_e = 2131756838;

    public static int verify_email_confirmar_e_mail = 2131756839;

    public static int verify_email_usar_outro_e_mail_sair = 2131756844;

    public static int verify_email_enviando_o_codigo_para_o = 2131756843;

    public static int verify_email_enviamos_um_codigo_de_6 = 2131756841;

    public static int verify_email_enviamos_um_codigo_para_o = 2131756842;

    public static int verify_email_enviamos_um_codigo_ao_seu = 2131756840;

    public static int vehicles_voce_deixa_de_ver_os = 2131756836;

    public static int vehicles_mais_viagens = 2131756831;

    public static int vehicles_cadastre_o_seu_se_alguem = 2131756829;

    public static int vehicles_este_veiculo_nao_esta_transmitindo = 2131756830;

    public static int vehicles_toque_num_veiculo_para_acompanhar = 2131756835;

    public static int vehicles_ao_vivo_primeiro = 2131756828;

    public static int vehicles_nenhum_veiculo_ainda = 2131756832;

    public static int vehicles_voce_saiu_de = 2131756837;

    public static int vehicles_ao_vivo_ha = 2131756827;

    public static int vehicles_sair_de = 2131756834;

    public static int vehicles_ordenar_por = 2131756833;

    public static int vehicle_trips_em_andamento = 2131756823;

    public static int vehicle_trips_tudo = 2131756826;

    public static int vehicle_trips_30_dias = 2131756821;

    public static int vehicle_trips_7_dias = 2131756822;

    public static int vehicle_trips_toque_numa_viagem_para_ver = 2131756825;

    public static int vehicle_trips_nenhuma_viagem_neste_periodo = 2131756824;

    public static int vehicle_fields_pode_digitar_qualquer_um_mesmo = 2131756802;

    public static int vehicle_fields_ano_invalido_use_quatro_digitos = 2131756798;

    public static int vehicle_fields_ano_opcional = 2131756799;

    public static int vehicle_fields_fabricante = 2131756800;

    public static int vehicle_fields_modelo_e_versao = 2131756801;

    public static int vehicle_actions_voce_ja_tem_acesso_a = 2131756797;

    public static int vehicle_actions_esta_placa_ja_esta_cadastrada = 2131756793;

    public static int vehicle_actions_cadastrar_mesmo_assim = 2131756792;

    public static int vehicle_actions_acompanhar_ao_vivo = 2131756791;

    public static int vehicle_actions_veiculo_ja_existe_em_outra = 2131756795;

    public static int vehicle_actions_ver_viagens = 2131756796;

    public static int vehicle_actions_sair_deste_veiculo = 2131756794;

    public static int update_tamanho = 2131756789;

    public static int update_versao_nova = 2131756790;

    public static int update_nao_deu_para_baixar = 2131756788;

    public static int update_baixando = 2131756787;

    public static int update_atualizacao_disponivel = 2131756785;

    public static int update_atualizar = 2131756786;

    public static int ui_voce_nao_pode_denunciar_a = 2131756783;

    public static int ui_voce_ja_tem_um_veiculo = 2131756782;

    public static int ui_voce_atingiu_o_limite_de = 2131756781;

    public static int ui_sua_sessao_expirou_entre_de = 2131756780;

    public static int ui_so_definicoes_privadas_tem_convite = 2131756779;

    public static int ui_sem_problemas = 2131756777;

    public static int ui_senha_incorreta = 2131756778;

    public static int ui_sem_conexao_com_o_servidor_2 = 2131756776;

    public static int ui_sem_conexao_com_o_servidor = 2131756775;

    public static int ui_problema = 2131756774;

    public static int ui_os_dois_veiculos_precisam_ter = 2131756773;

    public static int ui_os_dados_enviados_sao_invalidos = 2131756772;

    public static int ui_o_servidor_teve_um_problema = 2131756771;

    public static int ui_o_servidor_esta_ocupado_tente = 2131756770;

    public static int ui_o_envio_de_e_mail = 2131756769;

    public static int ui_o_codigo_venceu_toque_em = 2131756768;

    public static int ui_numero_de_serie_invalido_confira = 2131756767;

    public static int ui_nao_encontrado_so_quem_enviou = 2131756766;

    public static int ui_nao_deu_para_usar_essa = 2131756765;

    public static int ui_nada_mudou = 2131756764;

    public static int ui_muitas_tentativas_aguarde_alguns_minutos = 2131756763;

    public static int ui_limite_atingido = 2131756762;

    public static int ui_ha_poucos_dados_para_comparar = 2131756761;

    public static int ui_ha_h = 2131756760;

    public static int ui_expressao_invalida_confira_a_conta = 2131756759;

    public static int ui_este_veiculo_tem_outros_motoristas_2 = 2131756758;

    public static int ui_este_veiculo_tem_outros_motoristas = 2131756757;

    public static int ui_este_numero_de_serie_nao = 2131756756;

    public static int ui_este_e_mail_ja_esta = 2131756755;

    public static int ui_este_dispositivo_ja_esta_vinculado = 2131756754;

    public static int ui_esta_viagem_atingiu_o_limite = 2131756753;

    public static int ui_esta_definicao_foi_ocultada_por = 2131756752;

    public static int ui_esta_acao_nao_e_permitida = 2131756751;

    public static int ui_essa_viagem_ja_foi_encerrada = 2131756750;

    public static int ui_escolha_um_veiculo_diferente = 2131756749;

    public static int ui_e_mail_ou_senha_incorretos = 2131756748;

    public static int ui_dados_insuficientes = 2131756747;

    public static int ui_confirme_seu_e_mail_para = 2131756746;

    public static int ui_codigo_incorreto_ou_vencido_confira = 2131756745;

    public static int ui_codigo_de_convite_invalido_vencido = 2131756744;

    public static int ui_codigo_de_ativacao_nao_confere = 2131756743;

    public static int ui_atencao = 2131756742;

    public static int ui_aguarde_1_minuto_para_pedir = 2131756740;

    public static int ui_aceite_a_politica_de_privacidade = 2131756739;

    public static int ui_algo_deu_errado_tente_de = 2131756741;

    public static int ui_a_definicao_tem_erros_use = 2131756738;

    public static int tx_flow_trace_pelo_wi_fi_em = 2131756731;

    public static int tx_flow_gps_interno = 2131756711;

    public static int tx_flow_leitura = 2131756713;

    public static int tx_flow_gps_do_celular_disponivel_como = 2131756710;

    public static int tx_flow_posicao_gps = 2131756726;

    public static int tx_flow_so_dados = 2131756728;

    public static int tx_flow_trace_escolhido_ble = 2131756730;

    public static int tx_flow_os_tres_modos_enviam_todos = 2131756724;

    public static int tx_flow_endereco_do_trace_na_rede = 2131756708;

    public static int tx_flow_o_que_mostrar_enquanto_transmite = 2131756723;

    public static int tx_flow_disponivel = 2131756707;

    public static int tx_flow_so_gps = 2131756729;

    public static int tx_flow_ligue_o_gps_do_aparelho = 2131756714;

    public static int tx_flow_nenhum_veiculo_cadastre_um_na = 2131756720;

    public static int tx_flow_nenhum_veiculo_escolhido = 2131756721;

    public static int tx_flow_abrir_dispositivos = 2131756703;

    public static int tx_flow_escolha_o_veiculo = 2131756709;

    public static int tx_flow_adaptador = 2131756704;

    public static int tx_flow_adaptador_do_carro_obd_can = 2131756705;

    public static int tx_flow_modo_de_transmissao = 2131756716;

    public static int tx_flow_nao_sera_usado = 2131756717;

    public static int tx_flow_nenhum_modulo_escolhido = 2131756718;

    public static int tx_flow_ligue_o_que_o_aparelho = 2131756715;

    public static int tx_flow_nenhum_trace_escolhido_vincule_e = 2131756719;

    public static int tx_flow_o_obd_log_trace_da = 2131756722;

    public static int tx_flow_informe_o_endereco_do_trace = 2131756712;

    public static int tx_flow_pronto = 2131756727;

    public static int tx_flow_permita_a_localizacao_para_usar = 2131756725;

    public static int tx_flow_adaptadores = 2131756706;

    public static int tx_starter_conceda_as_permissoes_pedidas_para = 2131756737;

    public static int tx_preset_so_os_dados = 2131756735;

    public static int tx_preset_nenhum_modulo = 2131756734;

    public static int tx_preset_adaptador = 2131756732;

    public static int tx_preset_vincule_e_escolha_um_obd = 2131756736;

    public static int tx_preset_informe_o_endereco_do_trace = 2131756733;

    public static int track_view_descricao = 2131756638;

    public static int track_view_melhores_tempos = 2131756639;

    public static int track_pick_nenhuma_pista_encontrada = 2131756637;

    public static int track_pick_buscar_por_nome_cidade_ou = 2131756636;

    public static int track_filters_tipo_de_pista = 2131756635;

    public static int track_filters_sem_nenhuma_ligada_em_cada = 2131756634;

    public static int tire_fields_altura = 2131756624;

    public static int tire_fields_aro_pol = 2131756625;

    public static int tire_fields_largura_mm = 2131756626;

    public static int tire_fields_medidas_comuns = 2131756627;

    public static int trace_trace_indisponivel = 2131756633;

    public static int trace_trace_conectado = 2131756632;

    public static int trace_gps_interno_smartphone = 2131756631;

    public static int trace_gps_externo_obd_log_trace = 2131756630;

    public static int trace_conectando_ao_trace = 2131756629;

    public static int trip_view_velocidade_ao_longo_da_viagem = 2131756699;

    public static int trip_view_viagem_iniciada_as = 2131756701;

    public static int trip_view_viagem_apagada = 2131756700;

    public static int trip_view_esmaecido_com_relogio_ultima_leitura = 2131756683;

    public static int trip_view_voltar_ao_vivo = 2131756702;

    public static int trip_view_sem_nome = 2131756697;

    public static int trip_view_sem_posicao_do_gps_nesta = 2131756698;

    public static int trip_view_revendo_2 = 2131756696;

    public static int trip_view_revendo = 2131756695;

    public static int trip_view_renomear_ou_apagar_a_viagem = 2131756692;

    public static int trip_view_renomear_viagem = 2131756693;

    public static int trip_view_reproduzir = 2131756694;

    public static int trip_view_pausado_2 = 2131756690;

    public static int trip_view_pausado = 2131756689;

    public static int trip_view_pausar = 2131756691;

    public static int trip_view_min_de_min = 2131756688;

    public static int trip_view_mapa_do_trajeto_da_viagem = 2131756687;

    public static int trip_view_linha_do_tempo = 2131756686;

    public static int trip_view_esta_viagem_ainda_nao_tem = 2131756684;

    public static int trip_view_dados_neste_instante = 2131756682;

    public static int trip_view_as_leituras_o_trajeto_e = 2131756678;

    public static int trip_view_avancar = 2131756679;

    public static int trip_view_ao_vivo = 2131756675;

    public static int trip_view_apagar_viagem = 2131756677;

    public static int trip_view_apagar_esta_viagem = 2131756676;

    public static int trip_view_ha_s = 2131756685;

    public static int trip_view_dados_agora = 2131756681;

    public static int trip_view_carregando_a_viagem = 2131756680;

    public static int trip_series_parada = 2131756674;

    public static int trip_series_frenagem_forte = 2131756673;

    public static int trip_series_aceleracao_forte = 2131756672;

    public static int tracks_voce_ainda_nao_publicou_pistas = 2131756671;

    public static int tracks_voce = 2131756670;

    public static int tracks_usar_no_race = 2131756669;

    public static int tracks_so_neste_aparelho = 2131756668;

    public static int tracks_sem_setores_2 = 2131756667;

    public static int tracks_sem_setores = 2131756666;

    public static int tracks_sem_descricao = 2131756665;

    public static int tracks_sem_acesso_ao_servidor_agora = 2131756664;

    public static int tracks_sai_do_marketplace_e_o = 2131756663;

    public static int tracks_sai_deste_aparelho_os_seus = 2131756662;

    public static int tracks_quem_tiver_este_codigo_instala = 2131756661;

    public static int tracks_privada_codigo = 2131756660;

    public static int tracks_por = 2131756659;

    public static int tracks_ponto_a_b = 2131756658;

    public static int tracks_perto_de_voce = 2131756657;

    public static int tracks_ninguem_registrou_volta_nesta_pista = 2131756656;

    public static int tracks_ninguem_publicou_pistas_publicas_ainda = 2131756655;

    public static int tracks_ninguem_publicou_pistas_por_perto = 2131756654;

    public static int tracks_nenhuma_pista_ainda = 2131756652;

    public static int tracks_nenhuma_pista_instalada_veja_as = 2131756653;

    public static int tracks_nenhum_convite_recebido = 2131756651;

    public static int tracks_instale_a_pista_para_ver = 2131756650;

    public static int tracks_instalar_neste_aparelho = 2131756649;

    public static int tracks_instalada_toque_em_usar_para = 2131756648;

    public static int tracks_instalada = 2131756647;

    public static int tracks_ex_interlagos = 2131756646;

    public static int tracks_esta_pista_ainda_nao_tem = 2131756645;

    public static int tracks_compartilhar_codigo_de_convite = 2131756644;

    public static int tracks_codigo_da_pista_no_obd = 2131756643;

    public static int tracks_circuito = 2131756642;

    public static int tracks_buscar_por_nome_cidade_ou = 2131756641;

    public static int tracks_alterar_anuncio_pontos_e_setores = 2131756640;

    public static int stream_video_tentar_de_novo = 2131756623;

    public static int stream_video_sem_sinal_reconectando_a = 2131756622;

    public static int stream_video_sem_conexao_com = 2131756621;

    public static int stream_video_sem_acesso_a_camera_permita = 2131756620;

    public static int stream_video_reconectando_a = 2131756618;

    public static int stream_video_recusou_a_chave_confira_e = 2131756619;

    public static int stream_video_preparando = 2131756617;

    public static int stream_video_este_aparelho_nao_conseguiu_iniciar = 2131756616;

    public static int stream_video_conectando_a = 2131756615;

    public static int stream_video_ao_vivo_em = 2131756614;

    public static int stream_ui_sem_frames_na_can = 2131756613;

    public static int stream_ui_reconectando = 2131756612;

    public static int stream_ui_posicao_pelo_gps_do_celular = 2131756611;

    public static int stream_ui_erro = 2131756610;

    public static int stream_ui_conectando = 2131756609;

    public static int stream_service_sessao_expirada_entre_na_conta = 2131756608;

    public static int stream_service_sem_sinal_can_reconectando = 2131756606;

    public static int stream_service_sem_resposta = 2131756605;

    public static int stream_service_sem_o_catalogo_de_ecus = 2131756604;

    public static int stream_service_servidor_recusou_uma_sessao_dados = 2131756607;

    public static int stream_service_pausar_o_log = 2131756603;

    public static int stream_service_o_log_ainda_esta_rodando = 2131756601;

    public static int stream_service_o_carro_parece_desligado_ha = 2131756600;

    public static int stream_service_o_adaptador_nao_respondeu_confira = 2131756599;

    public static int stream_service_obd_log_enviando_dados = 2131756602;

    public static int stream_service_leitura_do_veiculo_e_gps = 2131756597;

    public static int stream_service_a_leitura_falhou_reconectando = 2131756581;

    public static int stream_service_limite_de_frames_can_desta = 2131756598;

    public static int stream_service_faltam_permissoes_para_transmitir_abra = 2131756596;

    public static int stream_service_encerrando = 2131756595;

    public static int stream_service_ecu_sem_dados = 2131756594;

    public static int stream_service_ecu_nao_informou_pids_testando = 2131756593;

    public static int stream_service_descobrindo_pids_suportados = 2131756592;

    public static int stream_service_conectando_ao_adaptador_obd = 2131756590;

    public static int stream_service_conectando_ao_adaptador_can = 2131756589;

    public static int stream_service_conectando_a_ecu = 2131756588;

    public static int stream_service_confirme_seu_e_mail_para = 2131756591;

    public static int stream_service_coletando_dados_do_gps = 2131756587;

    public static int stream_service_coleta_obd = 2131756586;

    public static int stream_service_carro_desligado_gravacao_em_pausa = 2131756585;

    public static int stream_service_avisos_do_log = 2131756584;

    public static int stream_service_aguardando_o_sinal_do_gps = 2131756583;

    public static int stream_service_aceite_a_politica_de_privacidade = 2131756582;

    public static int stream_service_a_ecu_nao_respondeu_reconectando = 2131756580;

    public static int stream_service_a_ecu_declarou_mas_respondeu = 2131756579;

    public static int stream_service_a_definicao_mistura_ids_de = 2131756578;

    public static int stream_service_a_definicao_de_sinais_can = 2131756577;

    public static int shift_config_um_valor_serve_a_todas = 2131756564;

    public static int sign_up_repita_a_senha = 2131756573;

    public static int sign_up_nome_opcional = 2131756572;

    public static int sign_up_marque_que_voce_leu_e = 2131756571;

    public static int sign_up_li_e_aceito_a_politica = 2131756570;

    public static int sign_up_leitura_continua_do_motor_num = 2131756569;

    public static int sign_up_leia_a_a_href_legal = 2131756568;

    public static int sign_up_ja_tenho_conta = 2131756567;

    private string() {
    }
  }

  public static final class xml {

    public static int network_security_config = 2131951619;

    public static int locales_config = 2131951618;

    public static int update_paths = 2131951620;

    public static int data_extraction_rules = 2131951617;

    private xml() {
    }
  }
}
